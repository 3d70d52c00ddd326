/*
 * Stand-in for zyre and its JNI binding (org.zeromq.zyre), which no registry serves here. It
 * stands for phones on one network: the started nodes of this process find each other. Events
 * come as zyre frames them: ENTER (uuid, name, headers, address), WHISPER (uuid, name, message)
 * and EXIT (uuid, name).
 */
package org.zeromq.zyre;

import org.json.JSONObject;
import org.zeromq.czmq.Zmsg;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class Zyre {
    /** The started nodes, by uuid: the network. Guarded by Zyre.class. */
    private static final Map<String, Zyre> network = new LinkedHashMap<String, Zyre>();

    private final String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    private final String name;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Set<String> groups = new HashSet<String>();
    private final LinkedBlockingQueue<Zmsg> events = new LinkedBlockingQueue<Zmsg>();

    public Zyre(String name) {
        this.name = name;
    }

    public String uuid() {
        return uuid;
    }

    /** Sets a header that peers read once this node has started. */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void join(String group) {
        groups.add(group);
    }

    /** Joins the network: this node and every started node each get an ENTER of the other. */
    public void start() {
        synchronized (Zyre.class) {
            if (network.containsKey(uuid)) {
                return;
            }
            for (Zyre peer : network.values()) {
                peer.deliver("ENTER", uuid, name, new JSONObject(headers).toString(), "inproc://" + uuid);
                deliver("ENTER", peer.uuid, peer.name, new JSONObject(peer.headers).toString(), "inproc://" + peer.uuid);
            }
            network.put(uuid, this);
        }
    }

    /** Waits for this node's next event; null if the waiting thread is interrupted. */
    public Zmsg recv() {
        try {
            return events.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** A started peer's header; null for an unknown peer or name. */
    public String peerHeaderValue(String peer, String name) {
        synchronized (Zyre.class) {
            Zyre node = network.get(peer);
            return node == null ? null : node.headers.get(name);
        }
    }

    /** Sends the message to one peer; a peer that is not there gets nothing. */
    public void whispers(String peer, String message) {
        synchronized (Zyre.class) {
            Zyre node = network.get(peer);
            if (node != null && network.containsKey(uuid)) {
                node.deliver("WHISPER", uuid, name, message);
            }
        }
    }

    /** Leaves the network: every other node gets EXIT; this node gets nothing more. */
    public void stop() {
        synchronized (Zyre.class) {
            if (network.remove(uuid) == null) {
                return;
            }
            events.clear();
            for (Zyre peer : network.values()) {
                peer.deliver("EXIT", uuid, name);
            }
        }
    }

    private void deliver(String... frames) {
        Zmsg msg = new Zmsg();
        for (String frame : frames) {
            msg.addstr(frame);
        }
        events.add(msg);
    }
}
