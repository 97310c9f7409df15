/*
 * Declares an empty public class with no fields or methods.
 */
package com.galmefen.super2048;

public class WebAppInterface
{
}
