/*
 * Groups the actors in the manager table's linked list whose startY equals groupId, and runs this
 * group's chain of steps when its count of active members meets a condition. updateCount stores
 * the member total that type-4 steps compare against countActive, so it must run first; setEnabled
 * switches every member.
 */
package com.bradetro.j2me.roger;

public class TriggerGroup {
    public int groupId;
    public Step actions;
    private int activeCount;
    /**
     * Static, so each constructor call replaces the table used by every group.
     */
    private static Table manager;

    public TriggerGroup(int id, Table managerTable) {
        this.groupId = id;
        manager = managerTable;
    }

    public void fireActions() {
        Step action = this.actions;
        int conditionsMet = 0;

        while(action != null) {
            // Check if conditions are met based on step type
            switch(action.type) {
                case 4:
                    // Fires only when all members are active; until updateCount runs, activeCount
                    // is 0.
                    conditionsMet = (countActive() == this.activeCount) ? 1 : 0;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // Types 5 to 9 need exactly type minus 5 active members, so type 7 needs 2.
                    conditionsMet = (countActive() == action.type - 5) ? 1 : 0;
                    break;
                // Other types keep the previous result, so they run whenever the last check
                // passed.
                default:
                    break;
            }

            // If conditions met, execute the action
            if(conditionsMet != 0) {
                if(action.code == 6) {
                    manager.scheduleEvent(action, null, this);
                    // Cleared so later steps of other types do not inherit the match.
                    conditionsMet = 0;
                } else {
                    manager.executeCommand(action);
                }
            }

            action = action.following;
        }
    }

    public void setEnabled(boolean isActive) {
        Actor current = manager.objects;

        while(current != null) {
            if(current.startY == this.groupId) {
                current.setActive(isActive);
            }
            current = current.next;
        }
    }

    public int countActive() {
        Actor current = manager.objects;
        int count = 0;

        while(current != null) {
            if(current.startY == this.groupId && current.active) {
                count++;
            }
            current = current.next;
        }

        return count;
    }

    public void updateCount() {
        Actor current = manager.objects;
        int count = 0;

        while(current != null) {
            if(current.startY == this.groupId) {
                count++;
            }
            current = current.next;
        }

        this.activeCount = count;

        // If actions exist, update their parameters
        if(this.actions != null) {
            // Group 3 passes 67 and 3.
            this.actions.applyValue(64 + this.groupId, this.groupId);
        }
    }
}
