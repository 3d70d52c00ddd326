/*
 * Stand-in for czmq's Java binding of zmsg (no registry serves it here): a message of string
 * frames, as the zyre stand-in (org.zeromq.zyre.Zyre) hands them out.
 */
package org.zeromq.czmq;

import java.util.ArrayDeque;

public class Zmsg {
    private final ArrayDeque<String> frames = new ArrayDeque<String>();

    /** Adds a frame at the end. */
    public void addstr(String frame) {
        frames.add(frame);
    }

    /** Removes and returns the first frame; null when there is none. */
    public String popstr() {
        return frames.poll();
    }
}
