/*
 * Holds the user-visible strings as static fields with built-in defaults, and loadStrings replaces
 * them from a text resource. The same pass gathers brace-delimited quoted values into stringList
 * and stringGroups. Fields with no default, such as helpText, stay null until a matching key is
 * read.
 */
package main;

import java.io.InputStream;
import java.util.Vector;

public final class TextResources {
	public static String startGameLabel;
	public static String optionsLabel;
	public static String helpLabel;
	public static String aboutLabel;
	public static String textHeader = "TEXT";
	public static String soundHeader = "SOUND";
	public static String volumeHeader = "VOLUME";
	public static String menuLabel = "Menu";
	public static String pauseLabel = "Pause";
	public static String startLabel = "Start";
	public static String selectLabel = "Select";
	public static String backLabel = "Back";
	public static String textLabel = "Text";
	public static String exitCommand = "Exit";
	public static String volumeLabel = "Volume";
	public static String volumeHighCommand = "High";
	public static String volumeMediumCommand = "Medium";
	public static String volumeLowCommand = "Low";
	public static String soundCommand = "Sound";
	public static String soundOnCommand = "On";
	public static String soundOffCommand = "Off";
	public static String volumeHighText = "HIGH";
	public static String volumeMediumText = "MEDIUM";
	public static String volumeLowText = "LOW";
	public static String soundOnText = "ON";
	public static String soundOffText = "OFF";
	public static String loadingText = "LOADING";
	public static String helpText;
	public static String aboutText;
	public static String suspendText = "PRESS 5 TO CONTINUE.";
	public static String[] stringList;
	public static String[][] stringGroups;

	// Reads key = "value" pairs; quoted values inside { } blocks go to the lists instead.
	public static void loadStrings(String path) {
		// inGroup is set by the first '{' and cleared when depth falls back to 0; depth counts
		// open braces.
		int inGroup = 0;
		byte depth = 0;
		Vector singles = new Vector(1, 1);
		Vector groups = new Vector(14, 1);
		Vector group = new Vector(2, 1);

		// Any exception ends loading silently. Values assigned so far stay, and stringList and
		// stringGroups are assigned only after the whole stream has been read.
		try {
			// Resolved through String's class, so the path needs a leading '/' to be absolute.
			InputStream stream = "".getClass().getResourceAsStream(path);
			StringBuffer buffer = new StringBuffer();
			int ch = 0;
			String key = "";

			// Each byte becomes one char with no decoding. Unquoted text other than braces builds
			// up in buffer and becomes the key at the next '='; the key then stays until another
			// '=' replaces it.
			while ((ch = stream.read()) != -1) {
				if (ch == '=') {
					key = buffer.toString().trim();
					buffer.setLength(0);
				} else if (ch == '{') {
					depth++;
					buffer.setLength(0);
					inGroup = 1;
				} else if (ch == '}') {
					depth--;
					buffer.setLength(0);
					// Example: Names { "a" { "b" "c" } { } } gives stringList [a] and stringGroups
					// [[b, c], null]. A '}' back to depth 1 closes one group, and a '}' back to 0
					// ends group mode.
					if (depth > 0) {
						if (depth == 1) {
							if (group.size() == 0) {
								groups.addElement(null);
							} else {
								String[] items = new String[group.size()];
								for (int i = 0; i < group.size(); ++i) {
									items[i] = (String) group.elementAt(i);
								}
								groups.addElement(items);
								group.removeAllElements();
							}
						}
					} else {
						inGroup = 0;
					}
				} else if (ch == '"') {
					buffer.setLength(0);
					String value;
					// A value runs to the next quote, so it cannot contain one, and an unclosed
					// quote reads to the end of the stream.
					while ((ch = stream.read()) != -1 && ch != '"') {
						buffer.append((char)ch);
					}
					// Spaces at either end inside the quotes are dropped.
					value = buffer.toString().trim();

					if (inGroup != 0) {
						if (depth == 1) {
							singles.addElement(value);
						} else {
							group.addElement(value);
						}
					} else {
						// Unknown keys are ignored, and Exit is matched but not stored; a repeated
						// key keeps its last value.
						if (key.compareTo("StartGame") == 0) {
							startGameLabel = value;
						} else if (key.compareTo("Options") == 0) {
							optionsLabel = value;
						} else if (key.compareTo("About") == 0) {
							aboutLabel = value;
						} else if (key.compareTo("Help") == 0) {
							helpLabel = value;
						} else if (key.compareTo("Exit") == 0) {
						} else if (key.compareTo("Texts") == 0) {
							textHeader = value;
						} else if (key.compareTo("Sound") == 0) {
							soundHeader = value;
						} else if (key.compareTo("Volume") == 0) {
							volumeHeader = value;
						} else if (key.compareTo("Menu") == 0) {
							menuLabel = value;
						} else if (key.compareTo("Pause") == 0) {
							pauseLabel = value;
						} else if (key.compareTo("StartGameCmd") == 0) {
							startLabel = value;
						} else if (key.compareTo("Select") == 0) {
							selectLabel = value;
						} else if (key.compareTo("BackCmd") == 0) {
							backLabel = value;
						} else if (key.compareTo("TextsCmd") == 0) {
							textLabel = value;
						} else if (key.compareTo("ExitCmd") == 0) {
							exitCommand = value;
						} else if (key.compareTo("VolumeCmd") == 0) {
							volumeLabel = value;
						} else if (key.compareTo("VolumeHighCmd") == 0) {
							volumeHighCommand = value;
						} else if (key.compareTo("VolumeMediumCmd") == 0) {
							volumeMediumCommand = value;
						} else if (key.compareTo("VolumeLowCmd") == 0) {
							volumeLowCommand = value;
						} else if (key.compareTo("SoundCmd") == 0) {
							soundCommand = value;
						} else if (key.compareTo("SoundOnCmd") == 0) {
							soundOnCommand = value;
						} else if (key.compareTo("SoundOffCmd") == 0) {
							soundOffCommand = value;
						} else if (key.compareTo("VolumeHigh") == 0) {
							volumeHighText = value;
						} else if (key.compareTo("VolumeMedium") == 0) {
							volumeMediumText = value;
						} else if (key.compareTo("VolumeLow") == 0) {
							volumeLowText = value;
						} else if (key.compareTo("SoundOn") == 0) {
							soundOnText = value;
						} else if (key.compareTo("SoundOff") == 0) {
							soundOffText = value;
						} else if (key.compareTo("Load") == 0) {
							loadingText = value;
						} else if (key.compareTo("SuspendText") == 0) {
							suspendText = value;
						} else if (key.compareTo("AboutText") == 0) {
							aboutText = value;
						} else if (key.compareTo("HelpText") == 0) {
							helpText = value;
						}
						// Cleared so the text between this value and the next '=' becomes the next
						// key.
						buffer.setLength(0);
					}
				} else {
					buffer.append((char)ch);
				}
			}


			stream.close();

			stringList = new String[singles.size()];
			for (int i = 0; i < singles.size(); ++i) {
				stringList[i] = (String) singles.elementAt(i);
			}

			stringGroups = new String[groups.size()][];
			for (int i = 0; i < groups.size(); ++i) {
				if (groups.elementAt(i) == null) {
					stringGroups[i] = null;
				} else {
					String[] items = (String[]) groups.elementAt(i);
					// Each group is copied into a new array of the same length; empty groups stay
					// null.
					stringGroups[i] = new String[items.length];
					for (int j = 0; j < items.length; ++j) {
						stringGroups[i][j] = items[j];
					}
				}
			}
			
			// The temporaries are no longer needed once copied into the static arrays.
			groups.removeAllElements();
			singles.removeAllElements();
			group.removeAllElements();
			System.gc();
			Thread.yield();

		} catch (Exception e) {
		}
	}
}
