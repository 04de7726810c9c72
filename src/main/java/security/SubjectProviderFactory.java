/*
 * Keeps one process-wide SubjectProvider, which starts as SecurityUtilsSubjectProvider;
 * setProvider replaces it for every caller and resetProvider restores the default.
 */
package security;

public class SubjectProviderFactory {

    private static SubjectProvider instance = resetProvider();

    public static SubjectProvider getInstance() {
        return instance;
    }

    public static void setProvider(SubjectProvider instance) {
        SubjectProviderFactory.instance = instance;
    }

    public static SubjectProvider resetProvider() {
        instance = new SecurityUtilsSubjectProvider();
        return instance;
    }

}
