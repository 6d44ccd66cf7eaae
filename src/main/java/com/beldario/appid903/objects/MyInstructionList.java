package com.beldario.appid903.objects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.Translation;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;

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

    /**
     * Neither InstructionList nor Instruction is Serializable, so the list is written as a State
     * and read back as a new list of the same instructions.
     */
    private Object writeReplace() {
        return new State(this);
    }

    /**
     * Each instruction's class and its fields as JSON (radians of roundabouts may be NaN).
     */
    private static class State implements Serializable {
        private final ArrayList<String> types = new ArrayList<>();
        private final ArrayList<String> instructions = new ArrayList<>();

        State(InstructionList list) {
            Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
            for (Instruction instruction : list) {
                types.add(instruction.getClass().getName());
                JsonObject json = gson.toJsonTree(instruction).getAsJsonObject();
                // A FinishInstruction keeps its point in an anonymous PointList, which Gson skips.
                json.add("points", gson.toJsonTree(instruction.getPoints().clone(false)));
                instructions.add(gson.toJson(json));
            }
        }

        private Object readResolve() throws ObjectStreamException {
            Gson gson = new GsonBuilder().serializeSpecialFloatingPointValues().create();
            MyInstructionList list = new MyInstructionList(types.size(), null);
            try {
                for (int i = 0; i < types.size(); i++) {
                    list.add((Instruction) gson.fromJson(instructions.get(i), Class.forName(types.get(i))));
                }
            } catch (ClassNotFoundException e) {
                throw new InvalidObjectException(e.getMessage());
            }
            return list;
        }
    }
}
