// Stand-in for Umeng social SDK's com.umeng.socialize.exception.SocializeException: a failed social call (none
// fails here).
package com.umeng.socialize.exception;

public class SocializeException extends RuntimeException {
}
