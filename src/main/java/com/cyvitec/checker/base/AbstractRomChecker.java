/*
 * Abstract subtype of BaseRomChecker that adds no members of its own.
 */
package com.cyvitec.checker.base;

public abstract class AbstractRomChecker extends BaseRomChecker {

}
