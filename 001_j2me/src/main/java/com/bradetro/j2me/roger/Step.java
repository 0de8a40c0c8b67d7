/*
 * Step is one node of a singly linked command list; applyValue walks the list from this node and
 * fills in values still at zero.
 */
package com.bradetro.j2me.roger;

public class Step
{

    public Step(int type, int code, int value)
    {
        this.type = type;
        this.code = code;
        this.value = value;
    }

    public void applyValue(int layer, int startY)
    {
        // Nonzero values are kept, so repeated calls change nothing. Code 7 gets 64+startY (startY
        // 20 gives 84), and codes 1, 2, 3 and 10 get the layer.
        for(Step step = this; step != null; step = step.following)
            if(step.value == 0)
                switch(step.code)
                {
                default:
                    break;

                case 7:
                    step.value = 64 + startY;
                    break;

                case 1:
                case 2:
                case 3:
                case 10:
                    step.value = layer;
                    break;
                }

    }

    public int type;
    public int code;
    public int value;
    public Step following;
}
