/*
 * Supplies the current subject by asking Shiro's SecurityUtils, which looks it up for the calling
 * thread.
 */
package security;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class SecurityUtilsSubjectProvider extends AbstractSubjectProvider {

    @Override
    public Subject getSubject() {
        return SecurityUtils.getSubject();
    }

}
