/*
 * Empty abstract base that model delegates extend; it declares no members.
 */
package com.jalnolor.app.mvc.model.global;

public abstract class MVCModelBaseDelegate{

}
