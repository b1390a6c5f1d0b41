// Stand-in for Fabric (io.fabric.sdk.android), which starts the Crashlytics reporting service:
// it only keeps the kits it was built with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
	private static Fabric singleton;
	private final Object[] kits;

	private Fabric(Object[] kits) {
		this.kits = kits;
	}

	public static Fabric with(Fabric fabric) {
		// Each call replaces the kept instance in this stub, unlike Fabric, which keeps the first
		// one and ignores later calls.
		singleton = fabric;
		return fabric;
	}

	public static <T> T getKit(Class<T> type) {
		for (Object kit : singleton.kits) {
			if (type.isInstance(kit)) {
				return type.cast(kit);
			}
		}
		return null;
	}

	public static class Builder {
		private Object[] kits = new Object[0];

		public Builder(Context context) {
		}

		public Builder kits(Object... kits) {
			this.kits = kits;
			return this;
		}

		public Fabric build() {
			return new Fabric(kits);
		}
	}
}
