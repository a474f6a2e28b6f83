/*
 * Looks up string lists by key in the map of the "adminMappingBean" bean, which is fetched from
 * BeanFactory once at class initialization; an unknown key yields null, and main prints one sample
 * lookup.
 */
package com.fenvovel.onboard.index.address.utils;

import com.fenvovel.ioc.container.factory.BeanFactory;

import java.util.List;

public abstract class AdminMappingUtils {

  private static AdminMappingBean adminMappingBean = (AdminMappingBean) BeanFactory.getInstance().getBean("adminMappingBean");

  public static List<String> getAdminMapping(String state) {
    return adminMappingBean.getAdminMap().get(state);
  }

  public static void main(String[] args) {
    List<String> strings = AdminMappingUtils.getAdminMapping("MEX-Distrito Federal");
    System.out.println(strings.get(0));
  }
}
