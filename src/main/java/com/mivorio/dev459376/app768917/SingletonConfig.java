package com.mivorio.dev459376.app768917;

/* Lazily created singleton held by a nested holder class. */
public final class SingletonConfig {
	static final class Holder {
        public static final SingletonConfig INSTANCE = new SingletonConfig();
    }
	
	/**
	 * The private constructor leaves Holder.INSTANCE as the only instance.
	 */
	private SingletonConfig() {}
}
