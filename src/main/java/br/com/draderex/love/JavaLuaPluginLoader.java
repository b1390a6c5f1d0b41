/*
 * Acts as a Lua 5.1 package loader: for module "plugin.x" it instantiates plugin.x.LuaLoader and
 * returns it for require to call. A missing class yields a message string, which is how a loader
 * reports that it has no such module; other reflection failures raise a Lua error.
 */
package br.com.draderex.love;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;

/**
 * Lua 5.1 package loader for the Java plugins: module "N" is the class "N.LuaLoader".
 */
public class JavaLuaPluginLoader implements JavaFunction {
	private static final JavaLuaPluginLoader instance = new JavaLuaPluginLoader();

	public static JavaLuaPluginLoader getInstance() {
		return instance;
	}

	@Override
	public int invoke(LuaState L) {
		String className = L.checkString(1) + ".LuaLoader";

		try {
			L.pushJavaFunction((JavaFunction) Class.forName(className).newInstance());
		} catch (ClassNotFoundException e) {
			L.pushString("\n\tno Java class '" + className + "'");
		} catch (ReflectiveOperationException e) {
			throw new LuaRuntimeException("cannot load Java class '" + className + "': " + e, e);
		}

		return 1;
	}
}
