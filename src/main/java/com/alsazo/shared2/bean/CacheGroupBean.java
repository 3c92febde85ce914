/*
 * Plain holder for four cache-group settings; each is a nullable wrapper, so null means the
 * setting was never given, and no getter or setter checks or converts its value.
 */
package com.alsazo.shared2.bean;

public class CacheGroupBean {

    private Integer limit;
    private Long age;
    private Boolean allowNull;
    private Boolean useProxy;

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public Long getAge() {
        return age;
    }

    public void setAge(Long age) {
        this.age = age;
    }

    public Boolean getAllowNull() {
        return allowNull;
    }

    public void setAllowNull(Boolean allowNull) {
        this.allowNull = allowNull;
    }
    
    public Boolean getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(Boolean useProxy) {
        this.useProxy = useProxy;
    }
    
}
