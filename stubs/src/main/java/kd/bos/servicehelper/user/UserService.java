// Stand-in for the host platform's class: the user service a filter builder reads the current user from.
package kd.bos.servicehelper.user;

public class UserService {
}
