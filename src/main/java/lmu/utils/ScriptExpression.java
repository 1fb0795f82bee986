/*
 * Evaluates a JavaScript source once in a Nashorn engine and then calls one function from it by
 * name on each run. Any supplied Java objects are put in the manager's global bindings before
 * eval, so the script can refer to them by their keys. run passes its arguments to the function
 * and returns its result; if the function is missing or throws, it prints the error to stderr and
 * returns null. main is a small demo that calls a Java method and a map lookup from script code.
 */
package lmu.utils;

import java.util.HashMap;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ScriptExpression {
    ScriptEngineManager sem;
    ScriptEngine se;
    Invocable invocable;
    String fn;

    public ScriptExpression(String fn, String f) {
        this(fn, f, null);
    }

    public ScriptExpression(String fn, String script, HashMap<String, Object> bindings) {
        sem = new ScriptEngineManager();
        se = sem.getEngineByName("nashorn");
        invocable = (Invocable) se;

        this.fn = fn;

        if (bindings != null)
            for (Map.Entry<String, Object> e : bindings.entrySet()) {
                // Bindings are put on the manager, whose global scope the engine sees, and this
                // must happen before eval so that top-level script code can use them.
                sem.getBindings().put(e.getKey(), e.getValue());
            }


        try {
            se.eval(script);
        } catch (ScriptException e) {
            throw new FRuntimeException("error: %s at js eval of: %s", e, e.getMessage(), script);
        }
    }

    public Object run(Object... args) {
        try {
            return invocable.invokeFunction(fn, args);
        } catch (NoSuchMethodException e) {
            System.err.println("no such method: " + e.getMessage());
            return null;
        } catch (ScriptException e) {
            System.err.println("script exception: " + e.getMessage());
            return null;
        }
    }

    public static class T {
        public int sum3(int a, int b, int c) {
            return a + b + c;
        }
    }

    public static void main(String[] args) throws Exception {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine se = manager.getEngineByName("nashorn");
        // A two-entry map built from "a"->"b" and "c"->"d", later read from script through
        // dag('c').
        MapBuilder.MB<String, String>  dag = (MapBuilder.MB)MapBuilder.build("a", "b").add("c", "d");
        T t = new T();
        manager.getBindings().put("SE", t);
        manager.getBindings().put("DAGS", dag);
        se.eval("function s3(a,b,c) { return SE.sum3(a,b,c); } ");
        se.eval("function dag(a) { return DAGS.get(a); } ");
        Invocable invocable = (Invocable) se;
        System.out.println(invocable.invokeFunction("s3", 12, 13, 17));

        System.out.println(se.eval("SE.sum3(13,12,17);"));
        System.out.println(se.eval("dag('c');"));
    }

}
