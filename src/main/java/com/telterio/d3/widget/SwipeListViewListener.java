package com.telterio.d3.widget;

/**
 * SwipeListViewListener：扩展ListView Item的操作动作接口
 */
public interface SwipeListViewListener {
	
	/**
	 * 点击Item 主内容view的响应回调
	 * 
	 * @param position
	 */
    void onClickFrontView(int position);
    
    /**
     * 点击Item 背景内容view的响应回调
     * 
     * @param position
     */
    void onClickBackView(int position);
    
    /**
     * 开始打开Item
     * 
     * @param position
     * @param action
     * @param right
     */
    void onStartOpen(int position, int action, boolean right);
    
    /**
     * 开始关闭Item
     * 
     * @param position
     * @param right
     */
    void onStartClose(int position, boolean right);
    
    /**
     * Item已关闭
     * 
     * @param position
     * @param fromRight
     */
    void onClosed(int position, boolean fromRight);
    
    /**
     * Item已打开
     * 
     * @param position
     * @param toRight
     */
    void onOpened(int position, boolean toRight);
    
    /**
     *  滑动状态改变
     * 
     * @param position
     * @return 操作类型
     */
    int onChangeSwipeMode(int position);
    
    /**
     * 正在滑动
     * @param position
     * @param offset
     */
    void onMove(int position, float offset);
    
    /**
     * 滑动到底部
     */
    void onLastListItem();
    
    /**
     * 滑动到顶部
     */
    void onFirstListItem();
    
    /**
     * 列表改变
     */
    void onListChanged();
    
    /**
     * 删除Item
     * 
     * @param reverseSortedPositions
     */
    void onDismiss(int[] reverseSortedPositions);
    
    /**
     * 启动多选操作菜单
     */
    void onChoiceStarted();
    
    /**
     * 关闭多选操作菜单
     */
    void onChoiceEnded();
    
    /**
     * 多选状态改变时的事件函数
     * 
     * @param position
     * @param selected
     */
    void onChoiceChanged(int position, boolean selected);

}
