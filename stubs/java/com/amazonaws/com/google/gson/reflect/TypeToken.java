/*
 * Stand-in: the bundled Gson's TypeToken (see Gson in this folder). Subclassed as
 * new TypeToken<X>(){}, it is the served Gson's TypeToken, which reads X from the subclass.
 */
package com.amazonaws.com.google.gson.reflect;

public class TypeToken<T> extends com.google.gson.reflect.TypeToken<T> {

    protected TypeToken() {
    }
}
