package cn.soldetro.sth.infrastructure.web.util;

/**
 * 系统内部使用的请求参数
 * 
 */
public enum InternalUsedRequestParam {

	/**
	 * 处理完毕之后的跳转URL
	 */
	RETURN_URL("returnUrl"),

	/**
	 * 错误代码
	 */
	CODE("code"),

	/**
	 * 消息
	 */
	MESSAGE("message"),

	/**
	 * URL中的区域信息
	 */
	LOCALE("locale"),

	/**
	 * URL中包含的Base64编码的参数集合
	 */
	BASE64_PARAM_VALUE("bpvs");

	/**
	 * 参数名
	 */
	private String param;

	private InternalUsedRequestParam(String param) {
		this.param = param;
	}

	/**
	 * 检查参数是否是内部使用的请求参数
	 * 
	 * @param param
	 *            参数名
	 * @return true表示是内部使用的请求参数；反之为false
	 */
	public static boolean isInternalUsedRequestParam(String param) {
		for (InternalUsedRequestParam internalUsedRequestParam : InternalUsedRequestParam.values()) {
			// Comparing from the constant's side makes a null name return false rather than throw.
			// Matching is exact and case-sensitive, so "ReturnUrl" is not internal.
			if (internalUsedRequestParam.getParam().equals(param)) {
				// 是内部请求参数
				return true;
			}
		}
		// 不是内部请求参数
		return false;
	}

	/**
	 * @return the param
	 */
	public String getParam() {
		return param;
	}
}
