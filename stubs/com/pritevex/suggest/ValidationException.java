// Stands in for com.pritevex.suggest.ValidationException of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

/** Thrown when the rule sets given to SuggestionRules are refused. */
public class ValidationException extends Exception
{
}
