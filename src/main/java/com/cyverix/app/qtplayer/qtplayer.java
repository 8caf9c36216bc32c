/*
 * Defines a class whose one package-private method has an empty body.
 */
package com.cyverix.app.qtplayer;

public class qtplayer {
	void doNothing() { }
}
