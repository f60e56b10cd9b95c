/*
 * Checked exception carrying a description and a suggested solution, which the launch tasks join
 * as "description. solution" on the status label.
 */
package com.brasavia.launch.utils;

public class LaunchException extends Exception {
	public static final String DEFAULT_SUPPORT_MESSAGE = "Please contact BSI support.";
	
	 private String description;
	 private String suggestedSolution;
	 
	 public LaunchException(String description, String suggestedSolution) {
	     super();
	     setDescription(description);
	     setSuggestedSolution(suggestedSolution);
	 }
	 
	 public LaunchException(String description, String suggestedSolution, Exception rootCause) {
		     super();
		     setDescription(description);
		     setSuggestedSolution(suggestedSolution);
		     // Keeps the underlying exception reachable through getCause().
		     initCause(rootCause);
	 }

	 /**
	  * The superclass gets no message, so this builds one from the description, e.g.
	  * "LaunchException Jar entry not signed: a.jar:x.class".
	  */
	 public String getMessage() {
	     return "LaunchException " + getDescription();
	 }

	 // Accessor methods
	 public String getSuggestedSolution() {
	     return suggestedSolution;
	 }

	 public void setSuggestedSolution(String suggestedSolution) {
	     this.suggestedSolution = suggestedSolution;
	 }

	 public String getDescription() {
	     return description;
	 }

	 public void setDescription(String description) {
	     this.description = description;
	 }

}
