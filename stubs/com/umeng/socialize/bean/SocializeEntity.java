// Stand-in for Umeng social SDK's com.umeng.socialize.bean.SocializeEntity: the entity a social service answers
// deleteOauth with.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
