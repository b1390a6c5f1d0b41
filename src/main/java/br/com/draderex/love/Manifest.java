/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package br.com.draderex.love;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "br.com.draderex.thedentistdream.permission.C2D_MESSAGE";
	}
}
