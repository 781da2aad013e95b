/**
 * Holds a title, a description and an integer value in public fields that callers can change.
 */
public class Entry
{

	public String title; 

	public String description;

	public int value;

	public Entry(String title, String description, int value)
	{
		this.title = title;
		this.description = description;
		this.value = value;
	}
}
