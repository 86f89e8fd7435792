/*
 * Builds the session database stack as three named Spring beans: a pooled DataSource from a MySQL
 * URL, a Hibernate SessionFactory over it, and a HibernateTransactionManager over that factory.
 * Connection settings are read when the instance is constructed, and each bean method calls the
 * one before it. Pool setup and factory building come from AbstractDBCfgWithHikariCP, and
 * getDBProperties adjusts the inherited Hibernate properties.
 */
package common.session.configuration;

import com.google.common.base.Strings;
import com.google.common.collect.ObjectArrays;
import com.valor.mfc.vms.common.database.tool.configruation.AbstractDBCfgWithHikariCP;

import common.config.tools.config.ConfigAESTools;
import common.config.tools.config.ConfigTools3;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.util.StringUtils;

@Configuration
@EnableTransactionManagement
public class SessionDBConfiguration extends AbstractDBCfgWithHikariCP {

    private static final Logger logger = LoggerFactory.getLogger(SessionDBConfiguration.class);
    public static final String DATABASE_MODEL_BASE_PACKAGE = "common.session";
    private static final String AES_KEY = "AES_KEY_PLACEHOLDER"; // 相当于一个密码/密钥
    /**
     * Read once, at construction, through ConfigAESTools with AES_KEY; getConnectUrl rejects any
     * of these four that is null or empty.
     */
    private String host = ConfigAESTools.getAESString("common.session.db.host", AES_KEY);
    private String inst = ConfigAESTools.getAESString("common.session.db.inst", AES_KEY);
    private String user = ConfigAESTools.getAESString("common.session.db.user", AES_KEY);
    private String pass = ConfigAESTools.getAESString("common.session.db.pass", AES_KEY);
    /**
     * Optional comma-separated list of extra entity packages; null or empty adds none.
     */
    private String appendPackagesToScan = ConfigTools3.getString("common.session.db.appendPackagesToScan");

    /**
     * Any empty setting throws IllegalArgumentException, so the cscDataSource bean and everything
     * built on it fail to start.
     */
    private String getConnectUrl() {
        if (Strings.isNullOrEmpty(host) || Strings.isNullOrEmpty(inst) || Strings.isNullOrEmpty(user)
                || Strings.isNullOrEmpty(pass)) {
            // The password itself is printed only when it is null or empty; otherwise asterisks
            // are logged.
            logger.error("{}-{}-{}-{}", host, inst, user, Strings.isNullOrEmpty(pass) ? pass : "******");
            throw new IllegalArgumentException("Invalid parameter");
        }
        return "jdbc:mysql://" + host + "/" + inst + "?useUnicode=true&characterEncoding=utf8&autoReconnect=true";
    }

    @Bean(destroyMethod = "close", name = "cscDataSource")
    public DataSource cscDataSource() {
        logger.info("Connect database:{}-{}-{}", host, inst, user);
        return getDataSource(getConnectUrl(), user, pass);
    }

    @Bean(name = "cscSessionFactory", destroyMethod = "destroy")
    @Qualifier("cscSessionFactory")
    public FactoryBean<SessionFactory> cscSessionFactory() {
        // Inside a @Configuration class this call returns the cscDataSource singleton rather than
        // a new pool. With appendPackagesToScan "a.b, c.d" the scan list is [common.session, a.b,
        // c.d], because tokens are trimmed and empty ones are dropped.
        return getSessionFactory(cscDataSource(), ObjectArrays.concat(DATABASE_MODEL_BASE_PACKAGE,
                StringUtils.tokenizeToStringArray(appendPackagesToScan, ",")));
    }

    @Bean(name = "cscTransactionManager")
    @Qualifier("cscTransactionManager")
    public PlatformTransactionManager cscTransactionManager() throws Exception {
        // getObject unwraps the SessionFactory from its factory bean; 1800 is the default
        // transaction timeout in seconds, which is 30 minutes.
        return getTransactionManager(this.cscSessionFactory().getObject(), 1800);
    }

    @Override
    public FactoryBean<SessionFactory> getSessionFactory(DataSource cscDataSource, String... scanPackages) {
        return super.getSessionFactory(cscDataSource, scanPackages);
    }

    public PlatformTransactionManager getTransactionManager(SessionFactory cscSessionFactory, int txTimeout)
            throws Exception {
        HibernateTransactionManager transactionManager = new HibernateTransactionManager(cscSessionFactory);
        transactionManager.setDefaultTimeout(txTimeout);
        return transactionManager;
    }

    @Override
    public Properties getDBProperties() {
        Properties props = super.getDBProperties();
        // The inherited useL2Cache field is overwritten from configuration, defaulting to false.
        // The region factory and query cache are set only when it is true, while hbm2ddl.auto is
        // always set.
        useL2Cache = ConfigTools3.getBoolean("common.session.db.useL2Cache", false);
        logger.info("Use L2 Cache:[{}]", useL2Cache);
        props.put("hibernate.cache.use_second_level_cache", useL2Cache);
        if (useL2Cache) {
            props.put("hibernate.cache.region.factory_class", l2CacheFactory);
            props.put("hibernate.cache.use_query_cache", useQueryCache);
        }
        props.put("hibernate.hbm2ddl.auto", hbm2ddlAuto);
        return props;
    }
}
