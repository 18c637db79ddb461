/*
 * Gives callers access to the text a component holds, such as typed input.
 */
package com.valvobex.view.query;

public interface TextInputProvider {

	String getTextInput();
}
