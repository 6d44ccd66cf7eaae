package com.beldario.appid903.objects;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.Translation;

import java.io.Serializable;

/**
 * Serializable copy of a GraphHopper InstructionList.
 */
public class MyInstructionList extends InstructionList implements Serializable{
    public MyInstructionList(int capacity, Translation tr) {
        super(capacity, tr);
    }

    /**
     * Adds the same Instruction objects from il under the given translation; il itself is not
     * modified.
     */
    public MyInstructionList(InstructionList il, Translation tr){
        super(tr);

        for (Instruction i: il) {
            super.add(i);
        }
    }
}
