package com.mivorio.dev459376.app768917;

/* Lazily created singleton held by a nested holder class. */
public final class SingletonSettings {
	static final class Holder {
        public static final SingletonSettings INSTANCE = new SingletonSettings();
    }
	
	/**
	 * The private constructor leaves Holder.INSTANCE as the only instance.
	 */
	private SingletonSettings() {}
}
