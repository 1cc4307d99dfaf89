/*
 * Copies a brick and adds a tick flag that starts false, so a list can record which bricks the
 * user picked.
 */
package com.jalmefen.util.global.dto;

import java.util.Objects;

/**
 * A brick with the flag whether the user ticked it in a selection list (calibration, data
 * management). equals compares the brick's values, not the flag.
 */
public class BricksDataObjectSelected extends BricksDataObject {
	private static final long serialVersionUID = 1L;

	private boolean selected;

	public BricksDataObjectSelected(BricksDataObject bdo) {
		super(bdo);
	}

	/**
	 * Both getSelected and isSelected return the flag, so a page using either accessor name gets
	 * the same value.
	 */
	public boolean getSelected() {
		return selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public boolean equals(Object other) {
		// Any BricksDataObject passes, not only this subclass, so a selected copy equals a plain
		// brick that holds the same nine values.
		if (!(other instanceof BricksDataObject)) {
			return false;
		}
		BricksDataObject o = (BricksDataObject) other;
		return Objects.equals(getUniqueId(), o.getUniqueId()) && Objects.equals(getBrickuniqueid(), o.getBrickuniqueid())
				&& getStatus() == o.getStatus() && Objects.equals(getPushpull(), o.getPushpull())
				&& Objects.equals(getBricktype(), o.getBricktype()) && Objects.equals(getUserdescription(), o.getUserdescription())
				&& Objects.equals(getPicturename(), o.getPicturename()) && Objects.equals(getCronschedule(), o.getCronschedule())
				&& Objects.equals(getCreatedtimestamp(), o.getCreatedtimestamp());
	}

	@Override
	public int hashCode() {
		// Hashes two of the fields that equals compares, so objects that are equal always hash
		// alike.
		return Objects.hash(getUniqueId(), getBrickuniqueid());
	}

	@Override
	public String toString() {
		return super.toString() + " selected=" + selected;
	}
}
