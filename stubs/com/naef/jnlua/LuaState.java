// Stand-in for JNLua's LuaState (com.naef.jnlua), which has no served build with Arm and x86 natives.
// It runs Lua 5.1 on LuaJ 2.0.3 with JNLua's stack semantics: a JavaFunction called from Lua sees only
// its arguments (index 1..n, negative from the top) and returns its top n values; a Java exception in
// it becomes a Lua error, and a Lua error reaching Java is thrown as a LuaRuntimeException.
package com.naef.jnlua;

import java.util.ArrayList;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;

	private LuaTable globals = new LuaTable();
	private final LuaTable registry = new LuaTable();
	private int nextReference = 1;
	private ArrayList<LuaValue> stack = new ArrayList<LuaValue>();
	private String functionName = "?";

	public void openLibs() {
		globals = JsePlatform.debugGlobals();
	}

	/* Stack */

	public int getTop() {
		return stack.size();
	}

	public void setTop(int index) {
		int top = index < 0 ? stack.size() + index + 1 : index;
		while (stack.size() > top) {
			stack.remove(stack.size() - 1);
		}
		while (stack.size() < top) {
			stack.add(LuaValue.NIL);
		}
	}

	public void pop(int count) {
		setTop(-count - 1);
	}

	public void pushValue(int index) {
		stack.add(value(index));
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index < 0 ? stack.size() + index : index - 1;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NONE;
	}

	/* Push */

	public void pushNil() {
		stack.add(LuaValue.NIL);
	}

	public void pushBoolean(boolean b) {
		stack.add(LuaValue.valueOf(b));
	}

	public void pushNumber(double n) {
		stack.add(LuaValue.valueOf(n));
	}

	public void pushInteger(int n) {
		stack.add(LuaValue.valueOf(n));
	}

	public void pushString(String s) {
		stack.add(s == null ? LuaValue.NIL : LuaValue.valueOf(s));
	}

	public void pushBytes(byte[] bytes) {
		stack.add(LuaValue.valueOf(bytes));
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	public void pushJavaFunction(final JavaFunction function) {
		stack.add(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				ArrayList<LuaValue> callerStack = stack;
				String callerName = functionName;
				stack = new ArrayList<LuaValue>();
				functionName = function instanceof NamedJavaFunction ? ((NamedJavaFunction) function).getName() : "?";
				for (int i = 1; i <= args.narg(); i++) {
					stack.add(args.arg(i));
				}
				try {
					int n = function.invoke(LuaState.this);
					LuaValue[] results = new LuaValue[n];
					for (int i = 0; i < n; i++) {
						results[i] = value(i - n);
					}
					return LuaValue.varargsOf(results);
				} catch (LuaRuntimeException e) {
					throw e.getCause() instanceof LuaError ? (LuaError) e.getCause() : new LuaError(e.getMessage());
				} catch (LuaError e) {
					throw e;
				} catch (RuntimeException e) {
					throw new LuaError(e);
				} finally {
					stack = callerStack;
					functionName = callerName;
				}
			}
		});
	}

	public void pushJavaObject(Object object) {
		if (object == null) {
			pushNil();
		} else if (object instanceof Boolean) {
			pushBoolean((Boolean) object);
		} else if (object instanceof Number) {
			pushNumber(((Number) object).doubleValue());
		} else if (object instanceof String) {
			pushString((String) object);
		} else if (object instanceof byte[]) {
			pushBytes((byte[]) object);
		} else if (object instanceof JavaFunction) {
			pushJavaFunction((JavaFunction) object);
		} else if (object instanceof LuaValueProxy) {
			((LuaValueProxy) object).pushValue();
		} else {
			// Other objects become bare userdata without a metatable, so Lua code cannot index
			// them or call their methods, unlike JNLua, which exposes Java objects to Lua through
			// reflection.
			stack.add(LuaValue.userdataOf(object));
		}
	}

	/* Type tests and conversions */

	public LuaType type(int index) {
		LuaValue v = value(index);
		return v == LuaValue.NONE ? null : LuaType.values()[v.type()];
	}

	public boolean isNil(int index) {
		return type(index) == LuaType.NIL;
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean toBoolean(int index) {
		return value(index).toboolean();
	}

	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	public <T> T toJavaObject(int index, Class<T> type) {
		LuaValue v = value(index);
		Object object;
		if (v.isnil()) {
			object = null;
		} else if (v.isuserdata()) {
			object = v.touserdata();
		} else if (type == String.class && v.isstring()) {
			object = v.tojstring();
		} else if (v.isboolean()) {
			object = v.toboolean();
		} else if (v.type() == LuaValue.TNUMBER) {
			// Numbers always convert to Double here, so asking for Integer or another numeric
			// class throws ClassCastException, while JNLua's converter produces the requested
			// numeric type.
			object = v.todouble();
		} else if (v.type() == LuaValue.TSTRING) {
			object = v.tojstring();
		} else {
			object = getProxy(index);
		}
		if (object != null && !type.isInstance(object)) {
			throw new ClassCastException("cannot convert " + v.typename() + " to " + type.getName());
		}
		return type.cast(object);
	}

	public LuaValueProxy getProxy(int index) {
		final LuaValue v = value(index);
		return new LuaValueProxy() {
			@Override
			public LuaState getLuaState() {
				return LuaState.this;
			}

			@Override
			public void pushValue() {
				stack.add(v);
			}
		};
	}

	/* Argument checks */

	private LuaRuntimeException argumentError(int index, String expected) {
		LuaValue v = value(index);
		String got = v == LuaValue.NONE ? "no value" : v.typename();
		return new LuaRuntimeException("bad argument #" + index + " to '" + functionName + "' (" + expected + " expected, got " + got + ")");
	}

	public void checkType(int index, LuaType type) {
		if (type(index) != type) {
			throw argumentError(index, type.name().toLowerCase());
		}
	}

	public String checkString(int index) {
		String s = toString(index);
		if (s == null) {
			throw argumentError(index, "string");
		}
		return s;
	}

	public byte[] checkBytes(int index) {
		LuaValue v = value(index);
		if (!v.isstring()) {
			throw argumentError(index, "string");
		}
		LuaString s = v.strvalue();
		byte[] bytes = new byte[s.length()];
		s.copyInto(0, bytes, 0, bytes.length);
		return bytes;
	}

	public double checkNumber(int index) {
		LuaValue n = value(index).tonumber();
		if (n.isnil()) {
			throw argumentError(index, "number");
		}
		return n.todouble();
	}

	public int checkInteger(int index) {
		return (int) checkNumber(index);
	}

	public boolean checkBoolean(int index) {
		checkType(index, LuaType.BOOLEAN);
		return toBoolean(index);
	}

	public <T> T checkJavaObject(int index, Class<T> type) {
		Object object = value(index).touserdata();
		if (!type.isInstance(object)) {
			throw argumentError(index, type.getName());
		}
		return type.cast(object);
	}

	/* Tables, globals and calls: a Lua error here is thrown as a LuaRuntimeException */

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	public void setGlobal(String name) {
		globals.set(name, pop());
	}

	public void getField(int index, String key) {
		LuaValue table = value(index);
		try {
			stack.add(table.get(key));
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		LuaValue v = pop();
		try {
			table.set(key, v);
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
	}

	public void rawGet(int index, int key) {
		stack.add(value(index).rawget(key));
	}

	public void rawSet(int index) {
		LuaValue table = value(index);
		LuaValue v = pop();
		table.rawset(pop(), v);
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, pop());
	}

	public int length(int index) {
		return value(index).length();
	}

	public boolean next(int index) {
		LuaValue table = value(index);
		Varargs entry = table.next(pop());
		if (entry.arg1().isnil()) {
			return false;
		}
		stack.add(entry.arg1());
		stack.add(entry.arg(2));
		return true;
	}

	public void call(int argCount, int returnCount) {
		LuaValue[] args = new LuaValue[argCount];
		for (int i = argCount - 1; i >= 0; i--) {
			args[i] = pop();
		}
		LuaValue function = pop();
		Varargs results;
		try {
			results = function.invoke(args);
		} catch (LuaError e) {
			throw new LuaRuntimeException(e.getMessage(), e);
		}
		int count = returnCount < 0 ? results.narg() : returnCount;
		for (int i = 1; i <= count; i++) {
			stack.add(results.arg(i));
		}
	}

	/* Registry references */

	public int ref(int index) {
		LuaValue v = pop();
		if (v.isnil()) {
			return -1;
		}
		// References only count up and unref never frees a number for reuse, unlike luaL_ref,
		// which recycles released references through a free list.
		int reference = nextReference++;
		value(index).rawset(reference, v);
		return reference;
	}

	public void unref(int index, int reference) {
		value(index).rawset(reference, LuaValue.NIL);
	}

	/* Libraries */

	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaValue loaded = globals.get("package").get("loaded");
		LuaValue module = loaded.get(moduleName);
		if (!module.istable()) {
			LuaValue parent = globals;
			String[] names = moduleName.split("\\.");
			for (String name : names) {
				module = parent.get(name);
				if (!module.istable()) {
					module = new LuaTable();
					parent.set(name, module);
				}
				parent = module;
			}
			loaded.set(moduleName, module);
		}
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			module.set(function.getName(), pop());
		}
		stack.add(module);
	}
}
