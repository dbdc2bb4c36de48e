/*
 * Lets an activity give its theme as a resource id, which AppCompatBaseActivity applies directly.
 */
package theme;

public interface ThemeProvider {
	int getAppTheme();
}
