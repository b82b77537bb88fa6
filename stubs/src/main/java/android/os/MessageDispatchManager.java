/*
 * Stand-in for the speaker ROM's message center (getSystemService("msgcenter")).
 * It works in process: a sent message reaches, on the sender's thread, every registered
 * receiver whose mask shares a bit with the type.
 */
package android.os;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MessageDispatchManager {

    public interface MessageReceiver {
        void notifyMsg(int type, int arg1, int arg2, Object obj);
    }

    private final Map<MessageReceiver, Integer> mReceivers = new ConcurrentHashMap<>();

    public void registerMessageReceiver(MessageReceiver receiver, int typeMask) {
        mReceivers.put(receiver, typeMask);
    }

    public void unregisterMessageReceiver(MessageReceiver receiver) {
        mReceivers.remove(receiver);
    }

    /** The host side's reset between tests. */
    public void clearReceivers() {
        mReceivers.clear();
    }

    public void sendMessage(int type, int arg1, int arg2, Object obj) {
        for (Map.Entry<MessageReceiver, Integer> entry : mReceivers.entrySet()) {
            if ((entry.getValue() & type) != 0) {
                entry.getKey().notifyMsg(type, arg1, arg2, obj);
            }
        }
    }
}
