package cn.soldetro.sth.infrastructure.web.util;

import cn.soldetro.sth.infrastructure.util.SthDateUtils;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * 默认的日期类型XML转换器
 */
public class DefaultDateXmlAdapter extends XmlAdapter<String, Date> {

    /**
     * 将日期字符串转换为时间对象
     * 
     * @param dateStr
     *            默认格式的日期字符串
     * @return 时间对象
     * @throws Exception
     */
    @Override
    public Date unmarshal(String dateStr) throws Exception {
        // Parses with the same default format that marshal writes, so written dates read back;
        // text in any other format makes this throw.
        return SthDateUtils.getDefaultDateFormat().parse(dateStr);
    }

    /**
     * 将时间对象转换为默认格式的日期字符串
     * 
     * @param date
     *            时间对象
     * @return 默认格式的日期字符串
     * @throws Exception
     */
    @Override
    public String marshal(Date date) throws Exception {
        return SthDateUtils.getDefaultDateFormat().format(date);
    }

}
