package com.quavora.ucp;

/*定义资源ID，不允许修改*/
public class R {

	public static class string {
		public static final int app_name = 2131363025;
		public static final int ucp_group_join = 2131363026;
		public static final int ucp_group_left = 2131363027;
		public static final int ucp_group_booted = 2131363028;
		public static final int ucp_self_group_booted = 2131363029;
		public static final int ucp_group_dismissed = 2131363030;
		public static final int ucp_group_dismissed_automatically = 2131363031;
		public static final int ucp_dunhao = 2131363032;

		public static final int description_picture = 2131363033;
		public static final int description_audio = 2131363034;
		public static final int description_file = 2131363035;
		public static final int description_other = 2131363036;
		public static final int description_video = 2131363037;
		public static final int description_location= 2131363038;
		public static final int description_vcard = 2131363039;
		public static final int description_text = 2131363040;
		public static final int description_burn = 2131363041;
		public static final int description_emoticon = 2131363042;
		public static final int description_cloud_file = 2131363043;
		public static final int description_pub_message = 2131363044;
		public static final int description_red_envelope = 2131363045;
		public static final int description_card_message = 2131363046;
		public static final int description_card = 2131363047;

		public static final int broadcast_create_notification = 2131363048;
		public static final int broadcast_remove_member = 2131363049;
		public static final int broadcast_add_member = 2131363050;

		public static final int you_renamed_the_list = 2131363051;
		public static final int ucp_group_name_modified=2131363053;
		public static final int ucp_group_owner_changed = 2131363054;
		public static final int ucp_successfully_created_group = 2131363052;
	}
}
