/*
 * Stand-in for the phone's Siemens file API, on a folder of this machine: the folder named by the
 * system property siemens.file.root (by default .microemulator/siemens under user.home). A phone
 * path such as a:\Pictures\x.jpg is the file a/Pictures/x.jpg in that folder.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

public class File {

    private final Vector open = new Vector();

    private static java.io.File file(String path) {
        // The MIDlet class loader rewrites System.getProperty to the host's one-argument form.
        String root = System.getProperty("siemens.file.root");
        if (root == null) root = System.getProperty("user.home") + "/.microemulator/siemens";
        return new java.io.File(root, path.replace(":", "").replace('\\', '/'));
    }

    public static int exists(String path) {
        return file(path).exists() ? 0 : -1;
    }

    public static int spaceAvailable() {
        java.io.File root = file("");
        root.mkdirs();
        return (int) Math.min(Integer.MAX_VALUE, root.getUsableSpace());
    }

    public int open(String path) throws IOException {
        java.io.File f = file(path);
        f.getParentFile().mkdirs();
        open.addElement(new RandomAccessFile(f, "rw"));
        return open.size() - 1;
    }

    public int write(int fd, byte[] data, int offset, int length) throws IOException {
        handle(fd).write(data, offset, length);
        return length;
    }

    public int close(int fd) throws IOException {
        handle(fd).close();
        open.setElementAt(null, fd);
        return 0;
    }

    private RandomAccessFile handle(int fd) throws IOException {
        if (fd < 0 || fd >= open.size() || open.elementAt(fd) == null) throw new IOException("not open");
        return (RandomAccessFile) open.elementAt(fd);
    }
}
