package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Life cycle of a server task in the worker's list: TODO, DOING and REDO still run; DONE and
 * FAILED are finished.
 */
public enum TaskStatus {
    TODO(0),
    DOING(1),
    REDO(2),
    DONE(3),
    FAILED(4);

    private final int key;

    TaskStatus(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
