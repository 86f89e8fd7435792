/*
 * Turns a map of property names to values into an HQL query on the given entity class, or saves
 * entities, in the current session of the cscSessionFactory bean. Both lookups share one private
 * builder and differ only in whether Collection values become IN lists, and in getData keeping
 * just the first row.
 */
package common.session.model.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

/**
 * 会话数据访问：查询条件为 属性名->值，值均以参数绑定
 * cacheable：是否使用查询缓存（需开启 common.session.db.useL2Cache）
 */
@Repository
public class SessionBaseDao {

    @Autowired
    @Qualifier("cscSessionFactory")
    private SessionFactory sessionFactory;

    /**
     * 按条件（相等）查询一条记录，不存在时返回null
     */
    public <T> T getData(boolean cacheable, Class<? extends T> clazz, Map<String, ?> params) {
        // No order by is added, so when several rows match, the database decides which row comes
        // first.
        List<T> list = list(cacheable, clazz, params, false);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 按条件查询所有记录：值为集合时，匹配其中任一值
     */
    public <T> List<T> getListDataIn(boolean cacheable, Class<? extends T> clazz, Map<String, ?> params) {
        return list(cacheable, clazz, params, true);
    }

    public void storeEntity(Object entity) {
        getSession().saveOrUpdate(entity);
    }

    public void storeAll(Collection<?> entities) {
        for (Object entity : entities) {
            storeEntity(entity);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> list(boolean cacheable, Class<?> clazz, Map<String, ?> params, boolean in) {
        // Starting with 1 = 1 lets every condition be appended as " and ...", so an empty map
        // returns every row. With IN on, {status=[1,2], accountId=5} gives "where 1 = 1 and status
        // in (:status) and accountId = :accountId", in the map's iteration order.
        StringBuilder hql = new StringBuilder("from ").append(clazz.getName()).append(" where 1 = 1");
        for (Map.Entry<String, ?> param : params.entrySet()) {
            String name = param.getKey();
            boolean any = in && param.getValue() instanceof Collection;
            hql.append(" and ").append(name).append(any ? " in (:" + name + ")" : " = :" + name);
        }
        Query<T> query = getSession().createQuery(hql.toString());
        for (Map.Entry<String, ?> param : params.entrySet()) {
            // This repeats the test used when writing the text, so each parameter is bound as a
            // list exactly where the text declared IN.
            if (in && param.getValue() instanceof Collection) {
                query.setParameterList(param.getKey(), (Collection<?>) param.getValue());
            } else {
                query.setParameter(param.getKey(), param.getValue());
            }
        }
        return query.setCacheable(cacheable).list();
    }

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }
}
