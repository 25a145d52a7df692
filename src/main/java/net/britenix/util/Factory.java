/*
 * Hands out instances of T under a switchable policy: a fresh newInstance per call, one instance
 * per thread, or one shared object, with the last two passed through reset before each return.
 * sePolicy swaps the strategy that getInstance delegates to.
 */
package net.britenix.util;

public abstract class Factory<T> {
	public static enum Policy {
		NEW, SINGLETON, POOL
	};

	public abstract void reset(T t);

	public abstract T newInstance();

	public void sePolicy(Policy policy) {
		switch (policy) {
		case SINGLETON:
			factory = singletonFactory;
			break;
		case POOL:
			factory = poolFactory;
			break;
		case NEW:
		default:
			factory = newFactory;
			break;
		}
	}

	private interface FactoryPolicy<T> {
		T getInstance();
	}

	private final FactoryPolicy<T> newFactory = new FactoryPolicy<T>() {
		@Override
		public T getInstance() {
			return newInstance();
		}
	};

	private final FactoryPolicy<T> poolFactory = new FactoryPolicy<T>() {
		ThreadLocal<T> pool = new ThreadLocal<T>() {
			@Override
			protected T initialValue() {
				return newInstance();
			}
		};

		@Override
		public T getInstance() {
			T instance = pool.get();
			reset(instance);
			return instance;

		}
	};

	private final FactoryPolicy<T> singletonFactory = new FactoryPolicy<T>() {
		// This runs while Factory's own fields initialize, before any subclass field, so
		// newInstance must not rely on subclass state.
		private final T instance = newInstance();

		@Override
		public T getInstance() {
			reset(instance);
			return instance;
		}
	};

	/**
	 * Declared after the strategies, so singletonFactory is already set here; singleton is the
	 * default policy.
	 */
	private FactoryPolicy<T> factory = singletonFactory;

	public T getInstance() {
		return factory.getInstance();
	}
}
