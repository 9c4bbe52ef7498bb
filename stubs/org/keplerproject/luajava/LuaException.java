package org.keplerproject.luajava;

/**
 * Stand-in for LuaJava's exception: the RCS engine ran in a Lua runtime and reported a failed call with it.
 * The engine's stand-in (com.obvalin.sdk.SdkApi) throws it where a call is given a value it can't use.
 */
public class LuaException extends Exception {

    public LuaException(String message) {
        super(message);
    }
}
