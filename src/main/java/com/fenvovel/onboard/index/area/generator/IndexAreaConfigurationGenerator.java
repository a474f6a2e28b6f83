/*
 * Renders an index-area XML file from a FreeMarker template, using the index-area utility to
 * supply each region's delta areas. main loads indexArea.ftl and builds one RegionArea per Region
 * holding six area lists: admin, street, door, static, volatile and landmark. It puts the regions
 * in the model under "param" and writes the rendered output as UTF-8 to IndexArea.xml in the same
 * resource folder. RegionArea is a plain bean whose getters let the template read its fields as
 * properties.
 */
package com.fenvovel.onboard.index.area.generator;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtil;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexAreaUtils;
import com.fenvovel.search.commons.types.Product;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IndexAreaConfigurationGenerator {

	public static void main(String[] args) {
		try {
			// Template directory, wrapper and encoding are set before getTemplate, so the template
			// is found in that folder and read as UTF-8.
			Configuration cfg = new Configuration();
			cfg.setDirectoryForTemplateLoading(new File("D:\\Workspace_Intellij\\OnboardSearch\\core\\search-indexing\\src\\main\\resources"));
			cfg.setObjectWrapper(new DefaultObjectWrapper());
			cfg.setDefaultEncoding("UTF-8");
			Map<String, Object> paramMap = new HashMap<String, Object>();
			/** Get a Template using an instance of Configuration **/
			Template temp = cfg.getTemplate("indexArea.ftl");

			List<RegionArea> param = new ArrayList<RegionArea>();
			// Regions are added in enum declaration order, so param lists them in that order.
			for (Region region : Region.values()) {
				try {
					// All six calls pass an empty string, a fixed product, the region and null. A
					// throw from any of them drops the whole region, since param.add runs only
					// after all six return.
					IndexAreaUtils indexAreaUtils = IndexAreaUtil.getInstance();
					RegionArea regionArea = new RegionArea();
					regionArea.region = region.getRegionName();
					regionArea.adminAreaList = indexAreaUtils.generateDeltaAdminIndexAreas("", Product.DENALI, region, null);
					regionArea.streetAreaList = indexAreaUtils.generateDeltaStreetIndexAreas("", Product.DENALI, region, null);
					regionArea.doorAreaList = indexAreaUtils.generateDeltaDoorIndexAreas("", Product.DENALI, region, null);
					regionArea.staticAreaList = indexAreaUtils.generateDeltaStaticIndexAreas("", Product.DENALI, region, null);
					regionArea.volatileAreaList = indexAreaUtils.generateDeltaVolatileIndexAreas("", Product.DENALI, region, null);
					regionArea.landmarkAreaList = indexAreaUtils.generateDeltaLandmarkIndexAreas("", Product.DENALI, region, null);
					param.add(regionArea);
				} catch(Throwable e) {
					System.err.println("Do not have config for " + region);
				}
			}
			// The template reaches the region list under this key, so renaming it means changing
			// the template too.
			paramMap.put("param", param);

			// The target file is overwritten. If processing fails part way, it can be left with
			// partial output; the finally block still closes the writer.
			Writer output = new OutputStreamWriter(new FileOutputStream("D:\\Workspace_Intellij\\OnboardSearch\\core\\search-indexing\\src\\main\\resources\\IndexArea.xml"), "UTF-8");
			try {
				temp.process(paramMap, output);
				System.out.println("Success");
			} finally {
				output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TemplateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * main fills the package-private fields directly. The public getters are what
	 * DefaultObjectWrapper exposes to the template, so removing one hides that list from it.
	 */
	public static class RegionArea {
		String region;
		List<IndexArea> adminAreaList;
		List<IndexArea> streetAreaList;
		List<IndexArea> doorAreaList;
		List<IndexArea> staticAreaList;
		List<IndexArea> volatileAreaList;
		List<IndexArea> landmarkAreaList;


		public String getRegion() {
			return region;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public List<IndexArea> getAdminAreaList() {
			return adminAreaList;
		}

		public void setAdminAreaList(List<IndexArea> adminAreaList) {
			this.adminAreaList = adminAreaList;
		}

		public List<IndexArea> getStreetAreaList() {
			return streetAreaList;
		}

		public void setStreetAreaList(List<IndexArea> streetAreaList) {
			this.streetAreaList = streetAreaList;
		}

		public List<IndexArea> getDoorAreaList() {
			return doorAreaList;
		}

		public void setDoorAreaList(List<IndexArea> doorAreaList) {
			this.doorAreaList = doorAreaList;
		}

		public List<IndexArea> getStaticAreaList() {
			return staticAreaList;
		}

		public void setStaticAreaList(List<IndexArea> staticAreaList) {
			this.staticAreaList = staticAreaList;
		}

		public List<IndexArea> getVolatileAreaList() {
			return volatileAreaList;
		}

		public void setVolatileAreaList(List<IndexArea> volatileAreaList) {
			this.volatileAreaList = volatileAreaList;
		}

		public List<IndexArea> getLandmarkAreaList() {
			return landmarkAreaList;
		}

		public void setLandmarkAreaList(List<IndexArea> landmarkAreaList) {
			this.landmarkAreaList = landmarkAreaList;
		}
	}
}
