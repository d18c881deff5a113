/*
 * Builds a report Group for one tag, taking the id, title, icon and budget flags from the
 * profile's Tag or from fixed string resources. Equality and hashing use only the id.
 */
package ru.dalretra.android.suggest.report.tagreport;

import android.support.annotation.Nullable;

import ru.dalretra.android.R;
import ru.dalretra.android.suggest.report.Group;
import ru.dalretra.android.support.Profile;
import ru.dalretra.android.support.ZenUtils;
import ru.dalretra.android.tableobjects.Tag;

@SuppressWarnings({"WeakerAccess", "unused"})
public class TagGroup extends Group {
	private TagGroup() { }

	public TagGroup(Group other) {
		super(other);
	}

	// Two fixed ids get titles from string resources. Any other id is looked up in the profile,
	// and a null or unknown id falls back to the no-category id and title.
	public TagGroup(@Nullable String tag) {
		if (tag == null)
			tag = "00000000-0000-0000-0000-000000000000";
		switch (tag) {
			case "00000000-0000-0000-0000-000000000000":
				title = ZenUtils.getString(R.string.tag_noCategory);
				break;
			case "00000000-0000-0000-0000-000000000001":
				title = ZenUtils.getString(R.string.filter_transfer);
				break;
			default:
				Tag tagInstance = Profile.getTag(tag);
				if (tagInstance != null) {
					icon = tagInstance.icon;
					title = tagInstance.title;
					// A null Boolean flag on the tag is treated as false.
					budgetIncome = tagInstance.budgetIncome != null && tagInstance.budgetIncome;
					budgetOutcome = tagInstance.budgetOutcome != null && tagInstance.budgetOutcome;
				} else {
					tag = "00000000-0000-0000-0000-000000000000";
					title = ZenUtils.getString(R.string.tag_noCategory);
				}
		}
		id = tag;
	}

	// A null Tag gives the same no-category group as a null id.
	public TagGroup(Tag tag) {
		if (tag != null) {
			id = tag.id;
			icon = tag.icon;
			title = tag.title;
			budgetIncome = tag.budgetIncome != null && tag.budgetIncome;
			budgetOutcome = tag.budgetOutcome != null && tag.budgetOutcome;
		} else {
			id = "00000000-0000-0000-0000-000000000000";
			title = ZenUtils.getString(R.string.tag_noCategory);
		}
	}

	@Override
	public int hashCode() {
		// Groups built by different constructors with the same id act as the same map key.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TagGroup && ZenUtils.objectEqual(id, ((TagGroup) obj).id);
	}
	
	@Override
	public String toString() {
		return title;
	}
}
