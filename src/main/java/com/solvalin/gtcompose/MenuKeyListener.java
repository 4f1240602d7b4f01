package com.solvalin.gtcompose;

/**
 * This is a one-method callback: implementers get only the menu id, with no view or event.
 */
interface MenuKeyListener
{
	     /**
		 * 菜单选项被点击处理函数
		 * @param id - 菜单id
		 */
		public void onMenuKey(int id);
}
