/*
 * Stand-in for the mod loader's HookManager. registerHook hooks for real in the class pool: the
 * method's body is copied to a private method under a new name, and the method itself then hands
 * (this, that copy, the arguments) to the factory's handler. A second hook on a method wraps the
 * first. Classes must be loaded through a javassist Loader over this pool after the hooks are in.
 */
package org.gotti.wurmunlimited.modloader.classhooks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.runtime.Desc;

public final class HookManager {
    private static final HookManager INSTANCE = new HookManager();
    private static final List<InvocationHandler> HANDLERS = new ArrayList<InvocationHandler>();

    private final ClassPool pool = new ClassPool(true);

    static {
        // $class and $sig resolve class names at run time: through the Loader the hooked classes came from
        Desc.useContextClassLoader = true;
    }

    public static HookManager getInstance() {
        return INSTANCE;
    }

    public ClassPool getClassPool() {
        return pool;
    }

    public synchronized void registerHook(String className, String methodName, String descriptor,
                                          InvocationHandlerFactory factory) {
        try {
            CtClass type = pool.get(className);
            CtMethod method = null;
            for (CtMethod m : type.getDeclaredMethods(methodName)) {
                if (m.getSignature().equals(descriptor)) method = m;
            }
            if (method == null) throw new NotFoundException(className + "." + methodName + descriptor);
            int id = HANDLERS.size();
            String copyName = methodName + "$hook" + id;
            CtMethod copy = CtNewMethod.copy(method, copyName, type, null);
            copy.setModifiers(Modifier.PRIVATE);
            type.addMethod(copy);
            method.setBody("{ return ($r) " + HookManager.class.getName() + ".dispatch($0, $class, \""
                    + copyName + "\", $sig, $args, " + id + "); }");
            HANDLERS.add(factory.createInvocationHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Called from a hooked method's new body. */
    public static Object dispatch(Object self, Class<?> type, String copyName, Class<?>[] sig, Object[] args,
                                  int id) throws Throwable {
        Method original = type.getDeclaredMethod(copyName, sig);
        original.setAccessible(true);
        return HANDLERS.get(id).invoke(self, original, args);
    }
}
