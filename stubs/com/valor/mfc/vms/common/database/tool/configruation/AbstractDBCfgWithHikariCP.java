package com.valor.mfc.vms.common.database.tool.configruation;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * Stand-in for the maker's own database configuration base, which no registry serves: a HikariCP pool and a
 * Hibernate session factory over the scanned packages. The schema is made and updated by hbm2ddl.
 */
public abstract class AbstractDBCfgWithHikariCP {

    protected boolean useL2Cache = false;
    protected String l2CacheFactory = "org.hibernate.cache.ehcache.EhCacheRegionFactory";
    protected boolean useQueryCache = true;
    protected String hbm2ddlAuto = "update";

    public DataSource getDataSource(String url, String user, String pass) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setUsername(user);
        config.setPassword(pass);
        return new HikariDataSource(config);
    }

    public FactoryBean<SessionFactory> getSessionFactory(DataSource dataSource, String... scanPackages) {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(dataSource);
        sessionFactory.setPackagesToScan(scanPackages);
        sessionFactory.setHibernateProperties(getDBProperties());
        return sessionFactory;
    }

    public Properties getDBProperties() {
        return new Properties();
    }
}
