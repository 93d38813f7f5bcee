/*
 * Declares a serializable contract for items exposing an integer code and a title.
 */
package com.torvibex.mounter;

import java.io.Serializable;

public interface CodedItem extends Serializable { int getCode(); String getTitle2(); }
