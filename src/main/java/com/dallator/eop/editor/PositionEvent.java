package com.dallator.eop.editor;

import java.util.EventObject;

/**
 The event delivered to {@link PositionListener} instances
 when the caret position changes.
*/

public class PositionEvent extends EventObject {
	/*-------------------------------------------------------------------------------*/
	private int				position = 0;
	/*-------------------------------------------------------------------------------*/
	private boolean		interactive = false,
										finished = false;

	/*-------------------------------------------------------------------------------*/
	/**
		 Creates a new instance with the specified values.
		 The finished flag is set to true.
		 
		 @param source The model originating this event.
		 @param position The new caret position.
		 @param interactive Whether the position change is user generated.
	*/

	public PositionEvent (final EditorModel source, final int position, final boolean interactive) {
		// The source is always an EditorModel, so getSource can be cast to one.
		super (source);
		this.interactive = interactive;
		this.position = position;
		// This form always marks the change as finished; use the four-argument form to report an
		// unfinished move.
		this.finished = true;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Creates a new instance with the specified values.
		 
		 @param source The model originating this event.
		 @param position The new caret position.
		 @param interactive Whether the position change is user generated.
		 @param finished The finished flag of this event.
	*/

	public PositionEvent (final EditorModel source, final int position, final boolean interactive, final boolean finished) {
		super (source);
		this.interactive = interactive;
		this.position = position;
		this.finished = finished;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the position set by this event.
		 
		 @return The new caret position.
	*/
	  
	public int getPosition () {
		// Returned as passed in; it is not checked against the model's size.
		return position;
	}

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the interactive value for this event.
		 
		 @return Whether this event is user generated.
	*/
	  
	public boolean isInteractive () {
		return interactive;
	}	

	/*-------------------------------------------------------------------------------*/
	/**
		 Returns the finished value for this event.
		 
		 @return The finished flag.
	*/
	  
	public boolean isFinished () {
		return finished;
	}	

	/*-------------------------------------------------------------------------------*/
}
