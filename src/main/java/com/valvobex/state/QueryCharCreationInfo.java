/*
 * Stores the suggested name and up to 10 character-creation templates read from a server query.
 * The slot after the last template filled is cleared so that isUndefined is true for it.
 */
package com.valvobex.state;

import com.valvobex.communication.CommandDataInputStream;

import java.io.IOException;

public class QueryCharCreationInfo {

	private static final int MAX_CHAR_CREATION_TEMPLATES = 10;
	private QueryCharCreationTemplate[] charCreationTemplates = new QueryCharCreationTemplate[MAX_CHAR_CREATION_TEMPLATES];

	private String suggestedName;

	public QueryCharCreationInfo() {
		for (int i = 0; i < charCreationTemplates.length; i++) {
			charCreationTemplates[i] = new QueryCharCreationTemplate();
		}
	}

	public void clear() {
		charCreationTemplates[0].clear();
	}

	public void updateFromQueryCommand(CommandDataInputStream dataStream) throws IOException {

		this.suggestedName = dataStream.readString(30);
		int nrofTemplates = dataStream.readInt();

		// Templates beyond the 10 slots are not read, and their bytes stay in the stream.
		for (int i = 0; i < nrofTemplates && i < charCreationTemplates.length; i++) {
			charCreationTemplates[i].setFaceId(dataStream.readInt());
			charCreationTemplates[i].setTitle(dataStream.readString(1000));
			charCreationTemplates[i].setDescription(dataStream.readString(5000));
		}

		// Example: 3 templates fill slots 0..2 and clear slot 3, while slots 4..9 keep whatever
		// they held before.
		if (nrofTemplates < charCreationTemplates.length) {
			charCreationTemplates[nrofTemplates].clear();
		}
	}

	public QueryCharCreationTemplate[] getCharCreationTemplates() {
		return charCreationTemplates;
	}

	public String getSuggestedName() {
		return suggestedName;
	}
}
