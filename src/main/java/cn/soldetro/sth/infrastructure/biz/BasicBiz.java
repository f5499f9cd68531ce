package cn.soldetro.sth.infrastructure.biz;

/**
 * <pre>
 * {@link BasicBiz} is the marker interface defined for bean scanning of {@link cn.soldetro.sth.infrastructure.biz.config.BasicBizConfig}
 * 
 * </pre>
 *
 */
public interface BasicBiz {
}
