/*
 * Stand-in for the cocos2d-x engine's Lua bridge (org.cocos2dx.lib), which is not served here: no
 * Lua runs, so a string handed to a Lua function is logged, under the tag "LuaBridge", as the
 * function's handle, a space and the string.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i("LuaBridge", luaFunctionId + " " + value);
        return 0;
    }
}
