/*
 * Relative endpoint paths for the face service, held as compile-time string constants so
 * APIService can use them inside Retrofit annotations; the path strings carry no leading slash.
 */
package mobile.ReadFace.net;

public class NetApiConfig {
	// 检测
	public final static String Face_Detection = "faces/detection";
	// 1:1比对
	public final static String Face_Verification = "faces/verification";
	// 1:N搜索
	public final static String Face_Identification = "faces/identification";
	// 添加人员
	public final static String People_Create = "people/create";
	// 删除人员
	public final static String People_Delete = "people/delete";
	// 添加人脸
	public final static String People_Add_Face = "people/add_face";
	// 清空人员
	public final static String People_Empty = "people/empty";
	// 删除人脸
	public final static String People_Remove_Face = "people/remove_face";
	// 创建群组
	public final static String Groups_Create = "groups/create";
	// 删除群组
	public final static String Groups_Delete = "groups/delete";
	// 群组成员添加
	public final static String Groups_Add_Person = "groups/add_person";
	// 清空群组
	public final static String Groups_Empty = "groups/empty";
	// 群组人员删除
	public final static String Groups_Remove_Person = "groups/remove_person";

	/**
	 * Both GET requests in APIService use this path with an email query parameter.
	 */
	public final static String Face_get_authorized = "get_authorized";

	/**
	 * APIService posts here directly and also appends "/hand_create" for a second endpoint.
	 */
	public final static String Face_latests = "latests";

}
