package com.velvonex.core.interfaces;

/**
 * Answer of the exit dialog: the player either leaves or goes on playing.
 */
public interface ExitCallBack {

    void onExit();

    void onContinueGame();
}
