/*
 * A JUnit runner that takes Robolectric's class-loader configuration for each test and adds one
 * exclusion to it; test classes select it with @RunWith.
 */
package com.zallania.alv2core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Every Robolectric test runs through this runner: the native library micro_ecc loads into one
 * class loader only, so UEccUtility is shared by all sandboxes instead of loaded in each.
 */
public class NativeTestRunner extends RobolectricTestRunner {
	public NativeTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// A class that is not acquired comes from the parent loader rather than the instrumenting
		// one. Its statics and the native library it loads are therefore the same in every
		// sandbox, which matters because a JNI library can be bound to only one class loader.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.zenralia.UEccUtility")
				.build();
	}
}
