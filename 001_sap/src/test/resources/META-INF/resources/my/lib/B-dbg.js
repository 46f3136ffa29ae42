var B = 'Bé';
