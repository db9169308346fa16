// Stand-in for the listener type of the MuMu hub SDK (not served by any registry); see Api.
package com.netease.yofun.external;

public interface HubActionListener {
    /** The hub's splash is over: the game may show its own screen. */
    void onSplash();

    /** The player left through the hub's quit prompt. */
    void onQuit(boolean confirm);
}
