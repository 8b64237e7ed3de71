/*
 * Asserts nothing itself, but luaResult still fails after 10 s if no login result arrives, and
 * GameHost tears the host down after the prints.
 */
package org.cocos2dx.lua;

import org.junit.Test;

/**
 * The start example, no test: mvn -B test -Dtest=StartGame starts the server stand-in, launches
 * the game as a device would, makes Lua's calls of a login and prints what Lua receives.
 */
public class StartGame extends GameHost {

    @Test
    public void start() throws Exception {
        launch();
        System.out.println("Game started; Lua calls LuaBridgeHelper.callLogin()");
        LuaBridgeHelper.callLogin();
        System.out.println("Lua login function " + LOGIN + " received: " + luaResult(LOGIN, 1));
        System.out.println("Lua asks the language: " + LuaBridgeHelper.getLocale());
    }
}
