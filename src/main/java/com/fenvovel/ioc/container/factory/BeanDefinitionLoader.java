/*
 * Declares a class with no fields or methods, so it does nothing.
 */
package com.fenvovel.ioc.container.factory;

public class BeanDefinitionLoader
{

}
