/*
 * Stand-in for the CodeMeter Java API under its second class name. The project uses both names; the
 * code lives in com.wibu.CodeMeter.CodeMeter, whose nested classes and static methods this class inherits.
 */
package com.wibu.cm;

public class CodeMeter extends com.wibu.CodeMeter.CodeMeter {
}
