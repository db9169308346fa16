/*
 * Enums that pair chat constants with the integer codes that are stored and sent; getValue gives
 * the code, and nothing here maps a code back to a constant.
 */
package com.brinefen.sdk.imp.middle.common;

public class Constants {
    /**
     * Who a chat message is from: SEND is the player's, RECEIVE the service agent's, END the
     * end-of-service notice (the same value as MESSAGE_CONTENT_TYPE.END: ChatView compares both).
     */
    public enum MESSAGE_TYPE {
        SEND(0), RECEIVE(1), END(3);
        private final int value;

        MESSAGE_TYPE(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * What a chat message holds, as the msgType of the chat socket.
     */
    public enum MESSAGE_CONTENT_TYPE {
        TEXT(1), PIC(2), END(3);
        private final int value;

        MESSAGE_CONTENT_TYPE(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Code for the sending platform; Android is the only one defined.
     */
    public enum SYSTEM_TYPE {
        ANDROID(1);
        private final int value;

        SYSTEM_TYPE(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }
}
