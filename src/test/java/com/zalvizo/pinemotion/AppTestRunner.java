package com.zalvizo.pinemotion;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.MultipleFailureException;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The one Robolectric runner of every test: it keeps org.apache.http out of the SDK's class loader, so
 * that httpclient's classes are used and not the old copies that android-all carries. Each test ends
 * with the background tasks that the app queued during it run to their end (AppFlow.settle), before
 * its @After methods: the executor is one for all tests, and a task left queued would run inside a
 * later test, on that test's state.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
        return new HelperTestRunner(bootstrappedTestClass) {
            @Override
            protected Statement methodInvoker(FrameworkMethod method, Object test) {
                final Statement invoker = super.methodInvoker(method, test);
                return new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        List<Throwable> errors = new ArrayList<>();
                        try {
                            invoker.evaluate();
                        } catch (Throwable e) {
                            errors.add(e);
                        }
                        try {
                            // AppFlow as the sandbox loaded it, the class of the test's own calls.
                            Method settle = test.getClass().getClassLoader().loadClass(AppFlow.class.getName()).getDeclaredMethod("settle");
                            settle.setAccessible(true);
                            settle.invoke(null);
                        } catch (InvocationTargetException e) {
                            errors.add(e.getCause());
                        }
                        MultipleFailureException.assertEmpty(errors);
                    }
                };
            }
        };
    }
}
