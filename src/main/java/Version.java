/**
 * Holds build metadata as compile-time constants: Maven coordinates, release string, Git revision,
 * commit hash, commit date, branch, build timestamps and a DIRTY flag. Because they are static
 * final primitives and Strings, callers get the values inlined at compile time, and the private
 * constructor blocks instantiation.
 */
public final class Version {

    private Version() {
    }

    public static final String MAVEN_GROUP = "hr.fer.grading";
    public static final String MAVEN_NAME = "markdown-to-html";
    public static final String VERSION = "0.4.0";
    public static final int    GIT_REVISION = 38;
    public static final String GIT_SHA = "9324900accabe74eaffea688fe4d208d15ce4cbe";
    public static final String GIT_DATE = "2022-01-31T10:52:52Z";
    public static final String GIT_BRANCH = "master";
    public static final String BUILD_DATE = "2022-02-05T11:59:14Z";
    public static final long   BUILD_UNIX_TIME = 1644062354407L;
    public static final int DIRTY = 0;
}
