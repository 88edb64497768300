package com.talnemex.baselib.parsers;

/**
 * Root of the applications' key constant classes, which extend it with their own keys.
 */
public class XmlConst
{
}
